/*
 * Binds each service interface the app injects to one implementation. Most services are single
 * instances; DynamicCatalogService, PushService and every service bound through bindModule are
 * eager singletons, so the injector builds them when it is created instead of on first use.
 * bindModule finds its implementation by class name, relative to this class's package. The
 * library's managers come in two kinds: those bound to the objects their factories hand out, and
 * those the injector builds once itself.
 */
package com.nordenia.stencil.lib.core;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.clickthrough.api.ClickthroughModuleManager;
import com.nordenia.leaplibrary.clickthrough.impl.ClickthroughModuleFactory;
import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;
import com.nordenia.leaplibrary.feeding.impl.FeedingModuleFactory;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.litecontent.api.LiteContentMModuleManager;
import com.nordenia.leaplibrary.litecontent.impl.LiteContentMModuleManagerImpl;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.impl.MessagingModuleManagerImpl;
import com.nordenia.leaplibrary.virtualtables.VirtualTablesModuleManager;
import com.nordenia.leaplibrary.virtualtables.impl.VirtualTablesModuleManagerImpl;
import com.nordenia.stencil.app.DrawerItemClickListenerImpl;
import com.nordenia.stencil.app.FactoryMenuImpl;
import com.nordenia.stencil.lib.core.account.AccountService;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.DirectorServiceImpl;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.director.TTAHelperImp;
import com.nordenia.stencil.lib.core.dynamiccatalogs.DynamicCatalogService;
import com.nordenia.stencil.lib.core.dynamiccatalogs.DynamicCatalogServiceImpl;
import com.nordenia.stencil.lib.core.executor.Executor;
import com.nordenia.stencil.lib.core.messages.MessagesService;
import com.nordenia.stencil.lib.core.polls.PollsService;
import com.nordenia.stencil.lib.core.provider.DatabaseOpenHelper;
import com.nordenia.stencil.lib.core.push.PushService;
import com.nordenia.stencil.lib.core.push.PushServiceImpl;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.menu.FactoryMenu;

/**
 * The app's bindings (RoboGuice, listed in the roboguice_modules array). Each service is one
 * shared instance; the director modules are made with the injector, so each has registered
 * itself with the DirectorService before start. The library's managers are the instances that
 * the library itself reaches.
 */
public class CoreModule extends AbstractModule {

	@Override
	protected void configure() {
		// One director for the whole app: modules such as CatalogsServiceImpl call
		// director.addModule on the instance they are given, so an unscoped binding would spread
		// them over separate directors.
		bind(DirectorService.class).to(DirectorServiceImpl.class).in(Singleton.class);
		bind(TTAHelper.class).to(TTAHelperImp.class).in(Singleton.class);
		// CatalogsServiceImpl queues feed subscriptions on this one Executor.
		bind(Executor.class).in(Singleton.class);
		// The services share one open helper, so they share its database connection.
		bind(DatabaseOpenHelper.class).in(Singleton.class);
		bind(DynamicCatalogService.class).to(DynamicCatalogServiceImpl.class).asEagerSingleton();
		bind(PushService.class).to(PushServiceImpl.class).asEagerSingleton();
		// Implementations that are package-private in their packages
		bindModule(AuthenticatorService.class, "authenticator.AuthenticatorServiceImpl");
		bindModule(AccountService.class, "account.AccountServiceImpl");
		bindModule(CommonsService.class, "commons.CommonsServiceImpl");
		bindModule(CatalogsService.class, "catalogs.CatalogsServiceImpl");
		bindModule(MessagesService.class, "messages.MessagesServiceImpl");
		bindModule(PollsService.class, "polls.PollsServiceImpl");
		bindModule(ResourcesService.class, "resources.ResourcesServiceImpl");

		// Every injection gets the object the library's own factory returns, not a new one.
		bind(MobileLibraryManager.class).toInstance(MobileLibraryFactory.getInstance());
		bind(ClickthroughModuleManager.class).toInstance(ClickthroughModuleFactory.getInstance());
		bind(FeedingModuleManager.class).toInstance(FeedingModuleFactory.getInstance());
		// These three are built by the injector, once each, and not taken from a library factory.
		bind(MessagingModuleManager.class).to(MessagingModuleManagerImpl.class).in(Singleton.class);
		bind(LiteContentMModuleManager.class).to(LiteContentMModuleManagerImpl.class).in(Singleton.class);
		bind(VirtualTablesModuleManager.class).to(VirtualTablesModuleManagerImpl.class).in(Singleton.class);

		// The app's drawer (com.nordenia.stencil.app); MainActivity and the flows share its listener.
		bind(FactoryMenu.class).to(FactoryMenuImpl.class);
		// FactoryMenu above has no scope, so each injection gets a new FactoryMenuImpl, while the
		// click listener is one shared instance.
		bind(DrawerItemClickListener.class).to(DrawerItemClickListenerImpl.class).in(Singleton.class);
	}

	/**
	 * Class.forName gives Class<?>, so the cast to the service's implementation type is unchecked;
	 * the name must name a class implementing the service.
	 */
	@SuppressWarnings("unchecked")
	private <T> void bindModule(Class<T> service, String implementation) {
		try {
			// The name is resolved against this package: "account.AccountServiceImpl" becomes
			// com.nordenia.stencil.lib.core.account.AccountServiceImpl.
			bind(service).to((Class<? extends T>) Class.forName(getClass().getPackage().getName() + "." + implementation)).asEagerSingleton();
		} catch (ClassNotFoundException e) {
			// The missing class is recorded as a configuration error, so creating the injector
			// fails and reports it along with any other errors.
			addError(e);
		}
	}
}
