/*
 * Progress source that also reports its maximum progress value.
 */
package fr.ixsario.image.operation.util;

import fr.ixsario.lib.project.progress.IProgressable;

public interface IMaxProgressable extends IProgressable {

    public int getMaxProgress();

}
