/*
 * A key generation callback that ignores progress and always returns true.
 */
package unnamed;

import it.valrevan.easypki.cert.AsymmetricKey;

public final class KeyProgressCallback implements AsymmetricKey.Callback {
	public KeyProgressCallback() {
	}

	@Override
	public boolean onKeyGenerationProgress(int p, int n) {
		return true;
	}
}
