/*
 * Runs as a coroutine body that generates a key pair, puts its public key into the certificate,
 * signs the certificate, stores it in the database and posts a success or a specific error result
 * to the host generator. When host.caId is 0 the certificate signs itself and becomes a new CA;
 * otherwise it is signed with the CA certificate and key read from the database. create copies the
 * captured arguments into a fresh instance and stores the coroutine scope in resultValue, which
 * invokeSuspend then reads; invoke chains the two. The host's progress is reset to null on every
 * exit through the finally block.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;

import it.valrevan.easypki.cert.AsymmetricKey;
import it.valrevan.easypki.cert.CertificateException;
import it.valrevan.easypki.cert.KeyException;
import it.valrevan.easypki.cert.X509Certificate;

public final class CertSaveCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
	/**
	 * Holds the receiver given to create; invokeSuspend casts it to CoroutineScope to find the
	 * Job.
	 */
	public Object resultValue;
	public final CertificateGenerator host;
	public final int keyBits;
	public final X509Certificate certificate;
	public final Context context;
	public final String digest;
	public final String secret;

	public CertSaveCoroutine(CertificateGenerator generator, int bits, X509Certificate certificate, Context context, String digest, String secret, Continuation continuation) {
		super(2, continuation);
		host = generator;
		keyBits = bits;
		this.certificate = certificate;
		this.context = context;
		this.digest = digest;
		this.secret = secret;
	}

	// Generates the key, signs the certificate with itself or the stored CA and saves it
	@Override
	public final Object invokeSuspend(Object result) {
		ResultKt.throwOnFailure(result);
		CoroutineScope receiver = (CoroutineScope) resultValue;
		try {
			save: {
				AsymmetricKey key;
				try {
					KeyProgressCallback callback = new KeyProgressCallback();
					key = new AsymmetricKey(null);
					// A handle of 0 means generation failed, so it becomes a KeyException and
					// reaches the error_key branch below.
					if ((key.handle = AsymmetricKey.generate(keyBits, callback)) == 0L) {
						throw new KeyException();
					}
					Job job = receiver.getCoroutineContext().get(Job.Key);
					// If the job was cancelled while the key was being generated, the key is freed
					// and nothing is saved; a scope without a Job counts as active.
					if (job != null ? !job.isActive() : false) {
						key.free();
						return Unit.INSTANCE;
					}
				} catch (KeyException e) {
					host.postResult(new CertificateGenerator.Result.Error(R.string.error_key));
					// Breaking out of the labelled block still returns Unit.INSTANCE and runs the finally
					// that clears progress.
					break save;
				}
				try {
					if (false) {
						throw (CertificateException) null;
					}
					X509Certificate.Companion.setPublicKey(certificate.handle, key.handle);
				} catch (CertificateException e) {
					key.free();
					host.postResult(new CertificateGenerator.Result.Error(R.string.error_certificate));
					break save;
				}
				PkiDatabase db = new PkiDatabase(context);
				db.open();
				long caId = host.caId;
				X509Certificate caCert;
				AsymmetricKey caKey;
				// With no CA selected the certificate becomes a self-signed root with serial 1,
				// and its own key is used for signing.
				if (caId == 0L) {
					certificate.selfSigned = true;
					X509Certificate.Companion.setSerialNumber(certificate.handle, 1L);
					caCert = certificate;
					caKey = key;
				} else {
					// A certificate issued by an existing CA takes the next serial the database
					// gives for that CA.
					X509Certificate.Companion.setSerialNumber(certificate.handle, db.nextSerial(caId));
					Cursor c = db.getCaCertificate(host.caId);
					try {
						// The CA row supplies the PEM certificate in column "crt" and the PEM key
						// in column "key".
						caCert = X509Certificate.Companion.fromPem(c.getBlob(c.getColumnIndex("crt")));
					} catch (CertificateException e) {
						key.free();
						certificate.release();
						c.close();
						db.close();
						host.postResult(new CertificateGenerator.Result.Error(R.string.error_ca_certificate));
						break save;
					}
					try {
						// The CA key PEM is read using host.caSecret.
						caKey = AsymmetricKey.Companion.fromPem(c.getBlob(c.getColumnIndex("key")), host.caSecret);
					} catch (KeyException e) {
						// Each failure path releases whatever was acquired up to that point before
						// posting its own error message.
						key.free();
						certificate.release();
						caCert.release();
						c.close();
						db.close();
						host.postResult(new CertificateGenerator.Result.Error(R.string.error_ca_key));
						break save;
					}
					c.close();
				}
				try {
					caCert.sign(caKey, certificate, digest);
				} catch (CertificateException e) {
					key.free();
					certificate.release();
					caCert.release();
					caKey.free();
					db.close();
					host.postResult(new CertificateGenerator.Result.Error(R.string.error_sign));
					break save;
				}
				if (caId == 0L) {
					// The new CA's row id and secret are kept on the host, so later runs sign with
					// this CA; a null secret becomes "".
					host.caId = db.insertPki(secret, certificate, caKey, digest);
					String caSecret = db.getSecret(host.caId, secret);
					host.caSecret = caSecret == null ? "" : caSecret;
				} else {
					db.insertCertificate(caId, host.caSecret, false, certificate, key);
				}
				db.close();
				caKey.free();
				caCert.release();
				key.free();
				certificate.release();
				host.postResult(CertificateGenerator.Result.Success.INSTANCE);
			}
			return Unit.INSTANCE;
		} finally {
			host.progress.setValue(null);
		}
	}

	@Override
	public final Continuation<Unit> create(Object receiver, Continuation<?> continuation) {
		// The new instance shares the same generator, certificate and context objects rather than
		// copies.
		CertSaveCoroutine certSaveCoroutine = new CertSaveCoroutine(host, keyBits, certificate, context, digest, secret, continuation);
		certSaveCoroutine.resultValue = receiver;
		return (Continuation<Unit>) (Continuation) certSaveCoroutine;
	}

	@Override
	public final Object invoke(Object receiver, Object continuation) {
		// Runs the body immediately with Unit as the resumed value.
		return ((CertSaveCoroutine) (Object) create(receiver, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
	}
}
