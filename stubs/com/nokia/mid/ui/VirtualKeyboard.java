/*
 * Stand-in for the phone maker's on-screen keypad library, which no registry serves. MicroEmulator
 * has no on-screen keypad, so hiding its open-keypad command has nothing to do.
 */
package com.nokia.mid.ui;

public class VirtualKeyboard {

    public static void hideOpenKeypadCommand(boolean hide) {
    }
}
