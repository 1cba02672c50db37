/*
 * Stand-in for the modified MINA 1.x IoSessionConfig, which no registry serves: the socket
 * settings of a transport's sessions (see SocketSessionConfig and DatagramSessionConfig).
 */
package org.apache.mina.common;

public interface IoSessionConfig
{
}
