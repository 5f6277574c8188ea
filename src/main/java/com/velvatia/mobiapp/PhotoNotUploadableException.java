/*
 * Checked exception type adding no members beyond those of Exception.
 */
package com.velvatia.mobiapp;

public class PhotoNotUploadableException extends Exception {
}
