package com.nordenia.leaplibrary.commons.error;

/**
 * Contiene la información sobre un error ocurrido en la Plataforma.
 *
 */
public class LeapError {

    private int code;

    private String domain;

    private String description;

    private Exception exception;

    /**
     * Leaves code at 0 and every reference field null. The fields are filled later through the
     * setters.
     */
    public LeapError() {

    }

    public LeapError(int code, String domain) {

        this.code = code;
        this.domain = domain;
    }

    public LeapError(int code, String domain, Exception exception) {

        this.code = code;
        this.domain = domain;
        this.exception = exception;
    }

    /**
     * Copies the code, domain, description and wrapped exception from the LeapException. That
     * exception's own message and stack trace are not kept.
     */
    public LeapError(LeapException exception) {

        this.code = exception.getCode();
        this.domain = exception.getDomain();
        this.description = exception.getDescription();
        this.exception = exception.getException();
    }

    /**
     * Asigna el código del error.
     * @param code Código del error.
     */
    public void setCode(int code) {

        this.code = code;
    }

    /**
     * Obtiene el código del error.
     * @return El código del error.
     */
    public int getCode() {

        return code;
    }

    /**
     * Asigna el dominio del error.
     * @param domain El dominio del error.
     */
    public void setDomain(String domain) {

        this.domain = domain;
    }

    /**
     * Obtiene el dominio del error.
     * @return El dominio del error.
     */
    public String getDomain() {

        return domain;
    }

    /**
     * Asigna la descripción del error.
     * @param description
     */
    public void setDescription(String description) {

        this.description = description;
    }

    /**
     * Obtiene la descripción del error.
     * @return La descripción del error.
     */
    public String getDescription() {

        return description;
    }

    /**
     * Asigna la causa del error.
     * @param exception La causa del error.
     */
    public void setException(Exception exception) {

        this.exception = exception;
    }

    /**
     * Obtiene la causa del error.
     * @return La causa del error.
     */
    public Exception getException() {

        return exception;
    }

    /**
     * Output looks like {com...LeapError:{code:5,domain:'x',description:NULL,exception:NULL}}.
     * Null fields print as bare NULL, and other values are placed between single quotes exactly as
     * they are.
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
