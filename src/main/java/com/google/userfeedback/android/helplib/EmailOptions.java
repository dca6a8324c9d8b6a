package com.google.userfeedback.android.helplib;

/**
 * Email options that GoogleHelp stores; nothing reads them yet.
 */
public class EmailOptions {
}
