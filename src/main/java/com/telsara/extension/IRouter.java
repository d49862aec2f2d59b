package com.telsara.extension;

/**
 * A router handed to an extension by its IExtensionEnvironment (see getRouter). The extension
 * hands it back to the environment, for example to getRouterAuthentication, which knows the
 * implementing class (com.telsara.xml.router.Router).
 */
public interface IRouter {
}
