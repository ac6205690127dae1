package eu.veldero.ulisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

// A plain JUnit test: it sees ServiceManager before any from(), unlike Robolectric's sandbox.
public class ServiceManagerInitTest {

    @Test
    public void getServiceBeforeFromThrows() {
        // Any id and interface will do here, since nothing has called from() in this JVM.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> ServiceManager.getService(0, Object.class));
        // The exact message is part of the contract.
        assertEquals("ServiceManager not initialized", e.getMessage());
    }
}
