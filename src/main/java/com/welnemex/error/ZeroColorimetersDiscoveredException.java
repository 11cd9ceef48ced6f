/*
 * VariableException with code 8998 whose message and stored flag tell whether the user canceled
 * companion device selection or no colorimeters were found.
 */
package com.welnemex.error;

public class ZeroColorimetersDiscoveredException extends VariableException {
    private final boolean userCanceled;

    public ZeroColorimetersDiscoveredException(boolean userCanceledCompanionDevice) {
        super(8998, userCanceledCompanionDevice ? "user canceled device selection" : "no colorimeters discovered");
        this.userCanceled = userCanceledCompanionDevice;
    }

    public boolean didUserCancelCompanionDevice() {
        return userCanceled;
    }
}
