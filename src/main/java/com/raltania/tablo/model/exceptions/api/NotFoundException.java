/*
 * An unchecked APIException for a missing object. createFrom builds the no-argument form for a
 * 404, while the other forms add the object path or a cause.
 */
package com.raltania.tablo.model.exceptions.api;

import com.raltania.tablo.model.objects.paths.ObjectPath;

public final class NotFoundException extends APIException {

    public NotFoundException() {
        super();
    }

    public NotFoundException(ObjectPath path) {
        super("Not found: " + path);
    }

    public NotFoundException(Throwable cause) {
        super("Not found", cause);
    }
}
