/*
 * Checks that the server room read from the host name is kept only when it is in the configured
 * list of rooms, whatever that list's order.
 */
package com.weibo.vintage.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ServerRoomFromHostNameServiceTest {

    private static String roomOf(String allowedRooms) throws Exception {
        // Overrides getHostName with a fixed name, so the result does not depend on the machine.
        ServerRoomFromHostNameService service = new ServerRoomFromHostNameService() {
            @Override
            protected String getHostName() {
                return "10-77-96-roomA-web1.example";
            }
        };
        service.setAvailableServerRooms(allowedRooms);
        service.afterPropertiesSet();
        return service.getServerRoom();
    }

    @Test
    public void roomFromHostNameMustBeAllowed() throws Exception {
        assertEquals("roomA", roomOf("roomB,roomA"));
        assertNull(roomOf("roomB"));
    }
}
