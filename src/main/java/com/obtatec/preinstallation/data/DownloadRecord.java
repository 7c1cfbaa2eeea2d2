/*
 * Declares a class with no fields, methods or behavior.
 */
package com.obtatec.preinstallation.data;

public class DownloadRecord {
}
