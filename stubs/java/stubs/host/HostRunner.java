package stubs.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The host: Robolectric, with the server stand-ins and the SIP stack loaded once for the whole
 * JVM, as they live outside the device, while the app and the system's stand-ins run in
 * Robolectric's sandbox.
 */
public class HostRunner extends RobolectricTestRunner {

	public HostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("stubs.operator").doNotAcquirePackage("stubs.sip")
				.doNotAcquirePackage("gov.nist").build();
	}
}
