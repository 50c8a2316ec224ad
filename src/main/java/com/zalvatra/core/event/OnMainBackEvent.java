/*
 * Carries no data; its type alone signals a main back action.
 */
package com.zalvatra.core.event;

public class OnMainBackEvent {

    public OnMainBackEvent() {
    }

}
