/*
 * A CXF servlet without Spring: once its bus loads, it calls createFactoryBean so each subclass
 * sets up its services.
 */
package cn.sellelia.zhangyi.web.ws

import javax.servlet.ServletConfig
import org.apache.cxf.transport.servlet.CXFNonSpringServlet

abstract class AbstractWebServiceServlet : CXFNonSpringServlet() {
    override fun loadBus(sc: ServletConfig?) {
        super.loadBus(sc)
        createFactoryBean()
    }

    abstract fun createFactoryBean()
}
