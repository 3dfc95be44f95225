/*
 * Stand-in for MindTerm's com.mindbright.ssh2.SSH2Transport, which no registry the project
 * reaches serves: the project only names it as a parameter type.
 */
package com.mindbright.ssh2;

/**
 * Empty here, unlike MindTerm's SSH2Transport, which runs the SSH transport layer.
 */
public class SSH2Transport
{
}
