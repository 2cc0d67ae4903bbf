/*
 * Checked exception with no message or cause, thrown when a checksum does not match.
 */
package com.velvira;

public class ChecksumException extends Exception {
}
