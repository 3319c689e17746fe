/*
 * Signals writer idleness after five seconds without a write; read and all-idle checks are off.
 */
package kd.bos.olap.shrek.dataSources.tcp

import io.netty.handler.timeout.IdleStateHandler

class ClientIdleCheckHandler : IdleStateHandler(0, 5, 0)
