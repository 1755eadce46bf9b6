// Stand-in for the host server's connection permissions.
package telnolor.server;

public enum Permissions {
	NONE, ANONYM, AUTH, LOCAL, ADMIN
}
