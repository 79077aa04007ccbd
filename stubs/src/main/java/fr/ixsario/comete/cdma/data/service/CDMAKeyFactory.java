// Stand-in for the maker's fr.ixsario.comete.cdma.data.service.CDMAKeyFactory (not to be had): holds a dictionary view.
package fr.ixsario.comete.cdma.data.service;

public class CDMAKeyFactory {

    protected final String view;

    public CDMAKeyFactory(String view) {
        this.view = view;
    }

}
