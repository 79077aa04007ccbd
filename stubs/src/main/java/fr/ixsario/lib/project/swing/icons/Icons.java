// Stand-in for the maker's fr.ixsario.lib.project.swing.icons.Icons (not to be had): the class beside which the icons
// are found; loading.gif is a blank placeholder.
package fr.ixsario.lib.project.swing.icons;

public class Icons {

}
