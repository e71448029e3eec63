/*
 * Commons Pool factory that builds Jersey clients for a pool. When a username is set, it adds HTTP
 * Basic credentials to each new client, and it destroys a client when the pool discards it.
 */
package com.product.util;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.springframework.util.StringUtils;

/**
 * Jersey客户端对象池工厂,username不为空时使用HTTP Basic认证
 */
public class RestClientApacheFactory extends BasePooledObjectFactory<Client> {

	private final String username;
	private final String password;

	public RestClientApacheFactory(String username, String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	public Client create() throws Exception {
		Client client = Client.create();
		// A null or empty username leaves the client without authentication, and the password is
		// then not used.
		if (!StringUtils.isEmpty(username)) {
			client.addFilter(new HTTPBasicAuthFilter(username, password));
		}
		return client;
	}

	@Override
	public PooledObject<Client> wrap(Client client) {
		// The pool tracks borrow, return and eviction state on this holder, not on the client
		// itself.
		return new DefaultPooledObject<Client>(client);
	}

	@Override
	public void destroyObject(PooledObject<Client> pooledObject) throws Exception {
		// Releases the client's resources once the pool has evicted or invalidated it.
		pooledObject.getObject().destroy();
	}
}
