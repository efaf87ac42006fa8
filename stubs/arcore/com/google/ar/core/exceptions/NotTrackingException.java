// Stand-in for ARCore (a device with AR): thrown when an anchor is requested while not tracking.
package com.google.ar.core.exceptions;

public class NotTrackingException extends RuntimeException {
}
