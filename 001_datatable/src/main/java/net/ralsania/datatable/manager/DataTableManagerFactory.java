package net.ralsania.datatable.manager;

import org.jspecify.annotations.Nullable;

/**
 * Creates {@link IDataTableManager} instances.
 * The class name of the default {@link IDataTableManager} may be specified by system property
 * "net.ralsania.datatable.manager.IDataTableManager".
 * If no class name is specified a default {@link IDataTableManager} is created.
 */
public final class DataTableManagerFactory
{
	private DataTableManagerFactory() // NOSONAR this is a utility class
	{
		throw new UnsupportedOperationException("utility class"); //$NON-NLS-1$
	}

	@SuppressWarnings("nls")
	private static final System.Logger LOGGER = System.getLogger(DataTableManagerFactory.class.getName());

	/**
	 * Volatile so that a thread reading shared outside the lock sees a fully constructed manager.
	 * The double-checked locking in sharedInstance depends on this.
	 */
	static private volatile @Nullable IDataTableManager shared;

	/**
	 * Gets the shared {@link IDataTableManager}.
	 * Use this method instead of {@link #newInstance()} if you want to share
	 * your data table manager and data tables.
	 * <p>
	 * If no {@link IDataTableManager} has been created yet a new
	 * {@link IDataTableManager} is created and returned.
	 * This does the same as {@link #newInstance()} but caches the
	 * {@link IDataTableManager} as shared instance for further calls to
	 * sharedInstance.
	 * 
	 * @return the shared {@link IDataTableManager}, never null.
	 */
	public static IDataTableManager sharedInstance()
	{
		// The volatile field is read once into a local, so the fast path costs a single volatile
		// read.
		IDataTableManager res = shared;
		if (res == null)
		{
			synchronized (DataTableManagerFactory.class)
			{
				// Re-read under the lock because another thread may have created the manager
				// between the first check and entering the block. Creating a second manager would
				// break sharing.
				res = shared;
				if (res == null)
				{
					res = shared = newInstance();
				}
			}
		}
		return res;
	}

	/**
	 * Creates a new instance of the {@link IDataTableManager}.
	 * This method uses system properties to determine which implementation of {@link IDataTableManager} must be
	 * used.
	 * <p>
	 * If no system property is set 'net.ralsania.datatable.manager.local.LocalDataTableManager' will be used.
	 * 
	 * @return a new instance of the {@link IDataTableManager}, never <code>null</code>.
	 * @see #newInstance(String)
	 */
	public static IDataTableManager newInstance()
	{
		// The system property overrides the implementation class. When it is unset, the local
		// manager is used.
		String clzz = System.getProperty("net.ralsania.datatable.manager.IDataTableManager"); //$NON-NLS-1$
		if (clzz == null)
		{
			clzz = "net.ralsania.datatable.manager.local.LocalDataTableManager"; //$NON-NLS-1$
		}
		return newInstance(clzz);
	}

	/**
	 * Creates a new instance of <code>IDataTableManager</code> from class aClassName.
	 * 
	 * @param aClassName is a fully qualified class name.
	 * @return a new instance of the data table manager, never null.
	 * @throws IllegalArgumentException if class aClassName does not exists or
	 *           if aClassName is not a sub class or the <b>IDataTableManager</b>.
	 * @throws IllegalStateException if instance of <i>aClassName</i> can not be created.
	 * @see DataTableManagerFactory#newInstance()
	 */
	public static IDataTableManager newInstance(String aClassName)
	{
		Class<?> cls = null;
		try
		{
			// The class is loaded through this class's own class loader, so the named class must
			// be visible to that loader.
			cls = DataTableManagerFactory.class.getClassLoader().loadClass(aClassName);
		}
		catch (ClassNotFoundException ex)
		{
			throw new IllegalArgumentException("Can not load class: " + aClassName, ex); //$NON-NLS-1$
		}

		// This is checked before instantiation, so a wrong class fails with
		// IllegalArgumentException and its constructor never runs.
		if (!IDataTableManager.class.isAssignableFrom(cls))
		{
			throw new IllegalArgumentException("The class " + aClassName + " is not a IDataTableManager!"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		try
		{
			// The class needs an accessible no-argument constructor. A missing or inaccessible one
			// surfaces as IllegalStateException.
			final Object res = cls.getDeclaredConstructor().newInstance();
			LOGGER.log(System.Logger.Level.INFO, "Created new manager of class {0}.", aClassName);
			return IDataTableManager.class.cast(res);
		}
		catch (ReflectiveOperationException ex)
		{
			throw new IllegalStateException("Can not create instance of class " + aClassName, ex); //$NON-NLS-1$
		}
	}
}
