/*
 * One random UUID per instance, fixed at creation and returned by every toString.
 */
package app.mysql.explain.utils;

import java.util.UUID;

/**
 * 随机GUID(十六进制与"-")
 */
public class RandomGUID {

    private final String value = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return value;
    }
}
