package e.h.a;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Once-only flag of the time-zone rules set-up.
 */
public final class a_2 {
    public static final AtomicBoolean a = new AtomicBoolean();
}
