/*
 * User calls propertyChanged whenever its NeedsProfileUpdate flag is set from JSON.
 */
package net.welnebex.android.model;

/**
 * Told when a watched property of a model changes, with the property's name and new value.
 */
public interface INotifyPropertyChangedCallback {
	public void propertyChanged(String PropertyName, Object Value);
}
