package example;

import com.zoho.ear.encryptagent.EncryptAgent;

/**
 * The README's example: initialises the agent against the KMS server and encrypts and decrypts a
 * value by key token and by org.
 */
public class EncryptExample {

    public static void main(String[] args) throws Exception {
        String refreshToken = args.length > 0 ? args[0] : "1000.example.refresh-token";
        EncryptAgent.setAuthToken(refreshToken);
        EncryptAgent agent = EncryptAgent.getInstance();

        String byToken = agent.encrypt("invoice-1001", "4111 1111 1111 1111", refreshToken, false);
        System.out.println("by key token: " + byToken + " -> " + agent.decrypt("invoice-1001", byToken, refreshToken, false));

        String byOrg = agent.encrypt(42L, "org secret", refreshToken, true);
        System.out.println("by org:       " + byOrg + " -> " + agent.decrypt(42L, byOrg, refreshToken, true));
    }
}
