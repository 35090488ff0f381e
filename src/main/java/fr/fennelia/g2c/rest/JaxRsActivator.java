/*
 * Enables JAX-RS with its application path at the root of the servlet context.
 */
package fr.fennelia.g2c.rest;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

@ApplicationPath("/")
public class JaxRsActivator extends Application {

}
