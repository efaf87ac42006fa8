// Stand-in for ARCore (a device with AR): thrown for depth before tracking has started.
package com.google.ar.core.exceptions;

public class NotYetAvailableException extends RuntimeException {
}
