/*
 * Checks that the command-line start returns status 1 when given no command or an unknown one.
 */
package com.adobe.air;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ADTTest
{
    @Test
    void emptyOrUnknownCommandFails()
    {
        assertEquals(1, ADT.run(new String[0]));
        assertEquals(1, ADT.run(new String[] {"no-such-command"}));
    }
}
