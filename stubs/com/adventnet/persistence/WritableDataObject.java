/*
 * Stand-in for the persistence framework's WritableDataObject (com.adventnet.persistence).
 */
package com.adventnet.persistence;

public class WritableDataObject extends DataObject {
}
