package de.ixririo.gesundernaehrt.service.responses;

/**
 * Abstract base object for json response data.
 * */
public abstract class AbstractResponseObjectData {
}
