/*
 * Test helpers that read a widget view from outside: they search the view tree, read private
 * fields by reflection, and walk the Component trees held in a view's fields to gather visible
 * label text. frames pairs each draw with Looping.advance so animations see time pass between
 * frames.
 */
package com.sonyericsson.advancedwidget.weather;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Label;

import java.lang.reflect.Field;
import java.util.LinkedHashSet;

/** Reads what a widget view shows, and draws it as the display would. */
public final class Screen {
    private Screen() {
    }

    public static <T extends View> T find(View view, Class<T> type) {
        // The view itself is checked before its children, so the search is depth-first and returns
        // the first match in child order, the root included.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                T found = find(((ViewGroup)view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A field of an object, private ones included. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object object, String name) {
        // Walks up from the runtime class so superclass fields are found too; the first class that
        // declares the name wins, so a subclass field hides a superclass one of the same name.
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return (T)field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** The texts of the visible labels in the view's component trees. */
    public static LinkedHashSet<String> texts(View view) {
        LinkedHashSet<String> texts = new LinkedHashSet<String>();
        // Stops before View, so only fields of the widget's own classes are scanned, not the
        // platform's.
        for (Class<?> c = view.getClass(); c != View.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Component.class.isAssignableFrom(field.getType())) {
                    collect((Component)field(view, field.getName()), texts);
                }
            }
        }
        return texts;
    }

    private static void collect(Component component, LinkedHashSet<String> texts) {
        // An invisible component hides its whole subtree; texts are trimmed, blank ones skipped,
        // and the set keeps first-seen order while dropping duplicates.
        if (component == null || !component.isVisible()) {
            return;
        }
        String text = component instanceof Label ? ((Label)component).getText() : null;
        if (text != null && text.trim().length() > 0) {
            texts.add(text.trim());
        }
        for (int i = 0; i < component.getNbrChildren(); i++) {
            collect(component.getChild(i), texts);
        }
    }

    /** Draws the view every 16 ms for ms, as the display would. */
    public static void frames(View view, long ms) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        for (long t = 0; t < ms; t += 16) {
            view.draw(new Canvas(bitmap));
            Looping.advance(16);
        }
    }
}
