package com.evvato.cafeduet.debug;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.osgi.framework.FrameworkUtil;

/**
 * Runs inside the Eclipse platform: starts the workbench, then launches a configuration of the
 * AMX Master debug type in debug mode and reports each task and subtask of the delegate, then the
 * launch's debug targets or the CoreException's status.
 */
public class AMXMasterDebugLaunch implements BiFunction<String[], Predicate<String>, Boolean>, AutoCloseable {

	private final Thread ui;

	/**
	 * Starts the workbench on a thread of its own and waits until it is up.
	 */
	public AMXMasterDebugLaunch() throws InterruptedException {
		// Stand-in for the application context that Eclipse's launcher registers; E4's workbench
		// reads its arguments.
		Object launcherContextStandIn = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IApplicationContext.class },
				(proxy, method, args) -> method.getName().equals("getArguments") ? Map.of(IApplicationContext.APPLICATION_ARGS, new String[0]) : null); //$NON-NLS-1$
		FrameworkUtil.getBundle(getClass()).getBundleContext().registerService(IApplicationContext.class.getName(), launcherContextStandIn, null);
		CountDownLatch started = new CountDownLatch(1);
		ui = new Thread(() -> {
			try {
				PlatformUI.createAndRunWorkbench(PlatformUI.createDisplay(), new WorkbenchAdvisor() {
					@Override
					public String getInitialWindowPerspectiveId() {
						return null;
					}

					@Override
					public void initialize(IWorkbenchConfigurer configurer) {
						configurer.setSaveAndRestore(false);
					}

					@Override
					public void postStartup() {
						started.countDown();
					}
				});
			} finally {
				started.countDown();
			}
		}, "workbench"); //$NON-NLS-1$
		ui.start();
		started.await();
	}

	@Override
	public Boolean apply(String[] args, Predicate<String> report) {
		ILaunch launch = null;
		try {
			ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
			ILaunchConfigurationWorkingCopy configuration = manager.getLaunchConfigurationType("com.evvato.cafeduet.debug.launchConfigurationType").newInstance(null, "AMX Master"); //$NON-NLS-1$ //$NON-NLS-2$
			Map<String, String> connect = new HashMap<>();
			Map<String, String> environment = new HashMap<>();
			for (int i = 0; i < args.length; i++) {
				int equals = args[i].indexOf('=');
				if (i < 2) {
					if (!args[i].equals("-")) { //$NON-NLS-1$
						connect.put(i == 0 ? "hostname" : "port", args[i]); //$NON-NLS-1$ //$NON-NLS-2$
					}
				} else if (equals > 0) {
					environment.put(args[i].substring(0, equals), args[i].substring(equals + 1));
				} else {
					configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_CONNECTOR, args[i]);
				}
			}
			configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, connect);
			if (!environment.isEmpty()) {
				configuration.setAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, environment);
				// The delegate looks for each name anywhere in every entry, so the native environment,
				// where Maven keeps its own command line, is left out.
				configuration.setAttribute(ILaunchManager.ATTR_APPEND_ENVIRONMENT_VARIABLES, false);
			}
			launch = configuration.launch(ILaunchManager.DEBUG_MODE, new NullProgressMonitor() {
				@Override
				public void beginTask(String name, int totalWork) {
					setTaskName(name);
				}

				@Override
				public void setTaskName(String name) {
					setCanceled(isCanceled() | report.test("task: " + name)); //$NON-NLS-1$
				}

				@Override
				public void subTask(String name) {
					setCanceled(isCanceled() | report.test("subtask: " + name)); //$NON-NLS-1$
				}
			});
			for (IDebugTarget target : launch.getDebugTargets()) {
				report.test("debug target: " + target.getName() + (target.isTerminated() ? " (terminated)" : " (live)")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			return true;
		} catch (CoreException e) {
			report.test("status " + e.getStatus().getCode() + ": " + e.getStatus().getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		} finally {
			if (launch != null) {
				try {
					launch.terminate();
				} catch (DebugException e) {
					report.test(e.getMessage());
				}
			}
		}
	}

	/**
	 * Closes the workbench.
	 */
	@Override
	public void close() {
		if (ui.isAlive()) {
			Display display = PlatformUI.getWorkbench().getDisplay();
			display.syncExec(() -> PlatformUI.getWorkbench().close());
		}
	}
}
