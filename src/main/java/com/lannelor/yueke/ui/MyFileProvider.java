package com.lannelor.yueke.ui;

import android.support.v4.content.FileProvider;

/**
 * 文件提供者
 */
public class MyFileProvider extends FileProvider {
}
