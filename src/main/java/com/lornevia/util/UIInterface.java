/*
 * Declares one method that implementations provide for displaying a text message.
 */
package com.lornevia.util;

public interface UIInterface {
    void showMessage(String message);

}
