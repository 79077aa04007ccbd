// Stand-in for the maker's fr.ixsario.lib.project.ICancelable (not to be had).
package fr.ixsario.lib.project;

public interface ICancelable {

    public boolean isCanceled();

}
