package com.nordenia.leaplibrary.commons.error;

/**
 * Excepción de negocio de la Plataforma.
 *
 */
public class LeapException extends Exception{

    /**
     * Keep this value fixed so serialized instances stay readable while the field layout is
     * unchanged.
     */
    private static final long serialVersionUID = 3854867034627181630L;

    private int code;

    private String domain;

    private String description;

    /**
     * super() gets no message or cause, so getMessage() and getCause() start out null. The wrapped
     * exception is held only in this field.
     */
    private Exception exception;


    /**
     * Neither constructor sets description. It stays null until setDescription is called.
     */
    public LeapException(int code, String domain) {

        super();
        this.code = code;
        this.domain = domain;
    }

    public LeapException(int code, String domain, Exception exception) {

        super();
        this.code = code;
        this.domain = domain;
        this.exception = exception;
    }

    /**
     * Asigna el código del error.
     * @param code El código del error.
     */
    public void setCode(int code) {

        this.code = code;
    }

    /**
     * Obtiene el código del error.
     * @return El error code.
     */
    public int getCode() {

        return code;
    }

    /**
     * Asigna el dominio del error.
     * @param domain Dominio del error.
     */
    public void setDomain(String domain) {

        this.domain = domain;
    }

    /**
     * Obtiene el dominio del error.
     * @return el dominio del error.
     */
    public String getDomain() {

        return domain;
    }

    /**
     * Asigna una descripcion para el error.
     * @param description Descripcion para el error.
     */
    public void setDescription(String description) {

        this.description = description;
    }

    /**
     * Obtiene una descripcion del error.
     * @return Descripcion del error.
     */
    public String getDescription() {

        return description;
    }

    /**
     * Asigna la exception que origino el error.
     * @param exception Exception que origino el error.
     */
    public void setException(Exception exception) {

        this.exception = exception;
    }

    /**
     * Obtiene la exception que origino el error.
     * @return Exception que origino el error.
     */
    public Exception getException() {

        return exception;
    }

    /**
     * Overrides Throwable.toString, so printStackTrace and logging show this field dump in place
     * of the class name and message.
     */
    @Override
    public String toString() {

        StringBuffer stringBuffer = new StringBuffer();

        stringBuffer.append("{" + this.getClass().getName() + ":{");

        stringBuffer.append("code:" + this.code);
        if (this.domain == null) {
            stringBuffer.append(",domain:NULL");
        } else {
            stringBuffer.append(",domain:'" + this.domain + "'");
        }
        if (this.description == null) {
            stringBuffer.append(",description:NULL");
        } else {
            stringBuffer.append(",description:'" + this.description + "'");
        }
        if (this.exception == null) {
            stringBuffer.append(",exception:NULL");
        } else {
            stringBuffer.append(",exception:'" + this.exception.toString() + "'");
        }

        stringBuffer.append("}}");

        return stringBuffer.toString();
    }
}
