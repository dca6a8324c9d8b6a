package com.google.userfeedback.android.helplib;

/**
 * An answer under a HelpTopic. HelpTopic only prints it; the help screen shows answers through
 * HelpResponse.
 */
public class HelpAnswer {
}
