package com.telsara.extension.web.form;

/**
	Marker interface for the Value Picker widget
*/
public interface IValuePickerWidget
	extends	IWidget
{
}
