/*
 * Contract for collecting acquisition context under string keys. It covers plain values, monitor
 * readings taken from an acquisition data manager (either whole or an origin/shape slice), single
 * monitor values by alias and uid, and scan context at an origin. Each buffering method may throw
 * CDMAException.
 */
package fr.ixsario.image.operation.util;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;

import org.cdma.exception.CDMAException;

public interface IContextDataDelegate {

    public boolean isFullDataAllowed();

    public void bufferData(String key, Object data) throws CDMAException;

    public void bufferData(String key, String data) throws CDMAException;

    public void bufferData(String key, Object[] data) throws CDMAException;

    public void bufferData(String key, double[] data) throws CDMAException;

    public void bufferData(String key, double data) throws CDMAException;

    public void bufferMonitorData(IAcquisitionDataManager dataManager) throws CDMAException;

    public void bufferMonitorData(IAcquisitionDataManager dataManager, int[] origin, int[] shape)
            throws CDMAException;

    public void bufferMonitorData(String aliasName, Object value, double uid) throws CDMAException;

    public void bufferContext(ScanData scanData, int[] origin) throws CDMAException;

}
