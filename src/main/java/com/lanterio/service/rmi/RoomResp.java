/*
 * An empty response type with no fields or methods.
 */
package com.lanterio.service.rmi;

public class RoomResp
{
}
