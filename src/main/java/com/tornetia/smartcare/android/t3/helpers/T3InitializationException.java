package com.tornetia.smartcare.android.t3.helpers;

/**
 * Creates an exception when T3 Core fails to intialize correctly.
 *
 */
public class T3InitializationException extends RuntimeException {

        /**
         * This is a default serial id
         */
        private static final long serialVersionUID = 6394137022686721706L;

        /**
         * Unchecked, so initialization failures propagate without throws clauses. The four
         * constructors mirror those of RuntimeException.
         */
        public T3InitializationException() {
                super();
        }

        public T3InitializationException(String message) {
                super(message);
        }

        public T3InitializationException(Throwable cause) {
                super(cause);
        }

        public T3InitializationException(String message, Throwable cause) {
                super(message, cause);
        }
}
