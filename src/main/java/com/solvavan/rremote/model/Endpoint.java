/*
 * Records the host, port, name and announcement lifetime of a service. The three-argument
 * constructor fills it from a discovery announcement; otherwise the setters fill it field by
 * field. Equality and hash code use only id, so two endpoints with different hosts but the same id
 * count as one, and two endpoints with null ids are equal.
 */
package com.solvavan.rremote.model;

import java.io.Serializable;
import java.net.URI;

/**
 * Where a device answers. Endpoints are equal when their ids are, so a device found twice is
 * listed once.
 */
public class Endpoint implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String host;
    private Integer port;
    private Long validTime;

    public Endpoint() {
    }

    /**
     * @param usn the unique service name, used as the name
     * @param location the service URL, which gives host and port
     * @param maxAge seconds the announcement stays valid
     */
    public Endpoint(String usn, String location, long maxAge) {
        // Trimming first matters because URI.create throws IllegalArgumentException on surrounding
        // whitespace; a null location throws NullPointerException.
        URI uri = URI.create(location.trim());
        this.name = usn;
        this.host = uri.getHost();
        // URI.getPort returns -1 when the location has no explicit port, and that -1 is stored as
        // is.
        this.port = uri.getPort();
        this.validTime = maxAge;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Long getValidTime() {
        return validTime;
    }

    public void setValidTime(Long validTime) {
        this.validTime = validTime;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Endpoint)) {
            return false;
        }
        String otherId = ((Endpoint) other).id;
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return "Endpoint [id=" + id + ", name=" + name + ", host=" + host + ", port=" + port
                + ", validTime=" + validTime + "]";
    }
}
