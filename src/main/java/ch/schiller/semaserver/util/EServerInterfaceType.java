package ch.schiller.semaserver.util;

/**
 * The interfaces of the server; the lower-case name is the first part of a resource's path.
 */
public enum EServerInterfaceType {
	Public
}
