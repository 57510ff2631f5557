package unnamed;

import android.content.Context;
import android.database.Cursor;

import it.valrevan.easypki.cert.AsymmetricKey;
import it.valrevan.easypki.cert.CertificateException;
import it.valrevan.easypki.cert.KeyException;
import it.valrevan.easypki.cert.X509Certificate;

/**
 * Builds a key pair, signs the certificate and stores it; each failure posts an Error result to
 * host instead of throwing.
 */
public final class CertSaveCoroutine extends es implements xs {
	public Object resultValue;
	public final CertificateGenerator host;
	public final int keyBits;
	public final X509Certificate certificate;
	public final Context context;
	public final String certName;
	public final String keyName;

	public CertSaveCoroutine(CertificateGenerator certForm, int bits, X509Certificate certificate, Context context, String name, String keyName, rr continuation) {
		super(2, continuation);
		host = certForm;
		keyBits = bits;
		this.certificate = certificate;
		this.context = context;
		certName = name;
		this.keyName = keyName;
	}

	// Generates the key, signs the certificate with itself or the stored CA and saves it
	@Override
	public final Object e(Object result) {
		ap.G(result);
		hv receiver = (hv) resultValue;
		try {
			save: {
				AsymmetricKey.Companion keyCompanion;
				AsymmetricKey key;
				try {
					keyCompanion = AsymmetricKey.Companion;
					KeyProgressCallback callback = new KeyProgressCallback();
					key = new AsymmetricKey(null);
					// A zero handle from generate counts as failure and is raised as a
					// KeyException.
					if ((key.handle = AsymmetricKey.generate(keyBits, callback)) == 0L) {
						throw new KeyException();
					}
					aw job = receiver.t().get(aw.d);
					// When the scope's job is no longer active, it returns without signing or
					// saving anything.
					if (job != null ? !job.b() : false) {
						return gr.a;
					}
				} catch (KeyException e) {
					CertificateGenerator.postResult(host, new CertificateGenerator.Result.Error(2131689510));
					// Breaking out of the labelled block still returns gr.a and runs the finally
					// that clears progress.
					break save;
				}
				try {
					if (false) {
						throw (CertificateException) null;
					}
					X509Certificate.setPublicKey(certificate.handle, key.handle);
				} catch (CertificateException e) {
					key.destroy();
					CertificateGenerator.postResult(host, new CertificateGenerator.Result.Error(2131689509));
					break save;
				}
				PkiDatabase db = new PkiDatabase(context);
				db.open();
				long caId = host.caId;
				X509Certificate caCert;
				AsymmetricKey caKey;
				// caId 0 means no CA exists yet, so the certificate signs itself with serial 1 and
				// becomes the CA.
				if (caId == 0L) {
					certificate.selfSigned = true;
					X509Certificate.setSerialNumber(certificate.handle, 1L);
					caCert = certificate;
					caKey = key;
				} else {
					// Under an existing CA, the serial comes from the database for that CA, and
					// its stored certificate and key, loaded with host.caSecret, do the signing.
					X509Certificate.setSerialNumber(certificate.handle, db.nextSerial(caId));
					Cursor c = db.getCaCertificate(host.caId);
					try {
						caCert = X509Certificate.Companion.load(c.getBlob(c.getColumnIndex("crt")));
					} catch (CertificateException e) {
						key.destroy();
						certificate.release();
						db.open();
						CertificateGenerator.postResult(host, new CertificateGenerator.Result.Error(2131689511));
						break save;
					}
					try {
						caKey = keyCompanion.load(c.getBlob(c.getColumnIndex("key")), host.caSecret);
					} catch (KeyException e) {
						key.destroy();
						certificate.release();
						caCert.release();
						db.open();
						CertificateGenerator.postResult(host, new CertificateGenerator.Result.Error(2131689512));
						break save;
					}
				}
				try {
					caCert.sign(caKey, certificate, certName);
				} catch (CertificateException e) {
					key.destroy();
					certificate.release();
					caCert.release();
					caKey.destroy();
					db.open();
					CertificateGenerator.postResult(host, new CertificateGenerator.Result.Error(2131689516));
					break save;
				}
				long savedCaId = host.caId;
				if (savedCaId == 0L) {
					// A new CA's id and secret are kept on host so later certificates are issued
					// under it; a null secret becomes "".
					host.caId = db.insertPki(keyName, certificate, caKey, certName);
					String secret = db.getSecret(host.caId, keyName);
					host.caSecret = secret == null ? "" : secret;
				} else {
					db.insertCertificate(savedCaId, host.caSecret, false, certificate, key);
				}
				db.close();
				// Native handles are released only after the database insert, which reads them.
				caKey.destroy();
				caCert.release();
				key.destroy();
				certificate.release();
				CertificateGenerator.postResult(host, CertificateGenerator.Result.Success.INSTANCE);
			}
			return gr.a;
		} finally {
			// Progress is cleared on success, on failure and on the early return.
			host.progress.i(null);
		}
	}

	@Override
	public final rr<gr> b(Object receiver, rr<?> continuation) {
		// Each call makes a fresh instance whose resultValue holds the receiver that e reads as
		// its scope.
		CertSaveCoroutine certSaveCoroutine = new CertSaveCoroutine(host, keyBits, certificate, context, certName, keyName, continuation);
		certSaveCoroutine.resultValue = receiver;
		return (rr<gr>) (rr) certSaveCoroutine;
	}

	@Override
	public final Object f(Object receiver, Object continuation) {
		return ((CertSaveCoroutine) (Object) b(receiver, (rr) continuation)).e(gr.a);
	}
}
