package com.telsara.extension.web;

/**
 * The container that hosts a Web UI extension. Widgets are given it to resolve paths within the
 * extension (see ITreeWidgetData.resolvePath).
 */
public interface IWebUIExtensionContainer {
}
