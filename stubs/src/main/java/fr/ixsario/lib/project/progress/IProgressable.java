// Stand-in for the maker's fr.ixsario.lib.project.progress.IProgressable (not to be had): the type of a progress source.
package fr.ixsario.lib.project.progress;

public interface IProgressable {

}
