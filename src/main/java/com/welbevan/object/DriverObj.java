/*
 * Holds one driver's identity and session state as plain mutable fields with getters and setters,
 * and has no logic of its own. The constructor sets only the identity fields; every flag starts
 * false and the service fields start null. Callers read and write these values to drive the
 * screens. The flags are boxed Booleans, so a setter may store null, and unboxing that value in a
 * condition throws.
 */
package com.welbevan.object;

import org.json.JSONObject;

/**
 * Class used to maintain all variables related to the driver
 */

public class DriverObj {
    private Boolean available = false;
    private Boolean putAvailable = false; //used in case the driver is in unavailable mode, but want to be available for a service
    private String neighborhood = null;
    /**
     * DriverHome treats a null serviceId as "no active service". When it is set, DriverHome blocks
     * its settings menu options and shows a toast instead.
     */
    private String serviceId = null;
    private Boolean workWithMap = false;
    private Boolean driverArrive = false;
    /**
     * Once logout sets this, DriverHome's onPause stops the location updates and clears the global
     * driver objects. Otherwise onPause starts the unavailable notification for an unavailable
     * driver.
     */
    private Boolean exitApp = false;
    private Boolean arriveBtnBlocked = false;
    /**
     * DriverHome passes this object to takeService. On resume it shows the service again only when
     * both this object and serviceId are non-null.
     */
    private JSONObject jsonService = null;
    //values below are the information of the driver
    private String driverId;
    private String driverName;
    private String driverCity;

    /**
     * Only the identity fields are taken here, so a new driver always starts unavailable and with
     * no service.
     */
    public DriverObj(String driverId, String driverName, String driverCity){
        this.driverId = driverId;
        this.driverName = driverName;
        this.driverCity = driverCity;
    }

    public Boolean getAvailable() {
        return available;
    }

    public void setAvailable(Boolean available) {
        this.available = available;
    }

    public Boolean getPutAvailable() {
        return putAvailable;
    }

    public void setPutAvailable(Boolean putAvailable) {
        this.putAvailable = putAvailable;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    public void setNeighborhood(String neighborhood) {
        this.neighborhood = neighborhood;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public Boolean getWorkWithMap() {
        return workWithMap;
    }

    public void setWorkWithMap(Boolean workWithMap) {
        this.workWithMap = workWithMap;
    }

    public String getDriverId() {
        return driverId;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getDriverCity() {
        return driverCity;
    }

    public void setDriverCity(String driverCity) {
        this.driverCity = driverCity;
    }

    public Boolean getDriverArrive() {
        return driverArrive;
    }

    public void setDriverArrive(Boolean driverArrive) {
        this.driverArrive = driverArrive;
    }

    public Boolean getExitApp() {
        return exitApp;
    }

    public void setExitApp(Boolean exitApp) {
        this.exitApp = exitApp;
    }

    public JSONObject getJsonService() {
        return jsonService;
    }

    public void setJsonService(JSONObject jsonService) {
        this.jsonService = jsonService;
    }

    public Boolean getArriveBtnBlocked() {
        return arriveBtnBlocked;
    }

    public void setArriveBtnBlocked(Boolean arriveBtnBlocked) {
        this.arriveBtnBlocked = arriveBtnBlocked;
    }
}
