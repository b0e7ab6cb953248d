/*
 * A java.net Authenticator that answers every authentication request, whatever the requestor, with
 * the user and password given at construction.
 */
package xmlloader;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class ProxyAuthenticator extends Authenticator {

    private final String usuario;
    private final String senha;

    public ProxyAuthenticator(String usuario, String senha) {
        this.usuario = usuario;
        this.senha = senha;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // A null password throws NullPointerException here; each request gets a new char array.
        return new PasswordAuthentication(usuario, senha.toCharArray());
    }
}
