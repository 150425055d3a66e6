package pl.evdedex.metro.utils;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;

/**
 * Exception for EDS parsing failures, typically wrapping another Throwable.
 * Every instance logs itself as a parsing error when created.
 */
public class EntityDeliveryServiceParserException extends Exception {

    /**
     * A fixed serial version keeps the serialized form stable across builds.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates an {@link EntityDeliveryServiceParserException} with the specified detail message.
     * Will also log the message as an error.
     */
    public EntityDeliveryServiceParserException(String detailMessage) {

        super(detailMessage);

        // The log entry is written whenever an instance is created, even if the exception is
        // caught and handled later.
        DpsLog.e(DpsLogCategory.PARSING, detailMessage);
    }

    /**
     * Instantiates an {@link EntityDeliveryServiceParserException} with the specified <code>Throwable</code>
     * used as the source of the exceptions stack trace, also logs the <code>Throwable</code> as
     * an error.
     */
    public EntityDeliveryServiceParserException(Throwable throwable) {

        super(throwable);

        // The wrapped throwable is logged, not this exception.
        DpsLog.e(DpsLogCategory.PARSING, throwable);
    }
}
