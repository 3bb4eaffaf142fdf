/*
 * Stand-in for the host's security filter (a servlet filter). It loads its security config files
 * (init-param "security-files", comma-separated) and its plug-ins (init-param "plugins", class
 * names), calls each plug-in's initRules, creates its payload-encryption key manager from the class
 * named by init-param "payload-key-manager", and for every request sets the wrapped request as the
 * current one, runs the chain, then calls each plug-in's clean.
 */
package com.adventnet.iam.security;

import com.zoho.security.SFCorePlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class SecurityFilter implements Filter {

    private SecurityFilterProperties properties;
    private final List<SFCorePlugin> plugins = new ArrayList<>();

    @Override
    public void init(FilterConfig config) throws ServletException {
        List<File> files = new ArrayList<>();
        for (String file : config.getInitParameter("security-files").split(",")) {
            files.add(new File(file.trim()));
        }
        List<String> pluginClasses = new ArrayList<>();
        for (String plugin : config.getInitParameter("plugins").split(",")) {
            pluginClasses.add(plugin.trim());
        }
        init(files, pluginClasses, config.getInitParameter("payload-key-manager"));
    }

    public SecurityFilterProperties init(List<File> securityFiles, List<String> pluginClasses, String keyManagerClass) throws ServletException {
        try {
            properties = new SecurityFilterProperties(securityFiles);
            if (keyManagerClass != null) {
                properties.setPayloadEncryptionKeyManager((PayloadEncryptionKeyManager) Class.forName(keyManagerClass).getDeclaredConstructor().newInstance());
            }
            synchronized (SecurityFilterProperties.class) {
                if (SecurityFilterProperties.FILTER_INSTANCES == null) {
                    SecurityFilterProperties.FILTER_INSTANCES = new CopyOnWriteArrayList<>();
                }
                SecurityFilterProperties.FILTER_INSTANCES.add(properties);
            }
            for (String pluginClass : pluginClasses) {
                SFCorePlugin plugin = (SFCorePlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
                plugin.initRules(properties);
                plugins.add(plugin);
            }
            return properties;
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        SecurityRequestWrapper wrapper = new SecurityRequestWrapper(httpRequest, properties.getURLActionRule(httpRequest.getRequestURI()));
        SecurityUtil.setCurrentRequest(wrapper);
        try {
            chain.doFilter(wrapper, response);
        } finally {
            for (SFCorePlugin plugin : plugins) {
                plugin.clean();
            }
            SecurityUtil.setCurrentRequest(null);
        }
    }

    @Override
    public void destroy() {
        SecurityFilterProperties.FILTER_INSTANCES.remove(properties);
    }
}
