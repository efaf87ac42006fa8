// Stand-in for ARCore (a device with AR): never produced, the simulated world has only the floor.
package com.google.ar.core;

public abstract class Point implements Trackable {
}
