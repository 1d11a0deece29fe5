/*
 * Installs and then checks a license file with the TrueLicense library, using public key store
 * settings read from the classpath file /ipu/ipu_vertify.conf. The constructor stores the license
 * path and subject and calls readConf, which fills the alias, store password and store path fields
 * that initLicenseParams later needs. vertify runs install and then verify, and each step builds
 * its own LicenseManager from fresh parameters that share one per-user Preferences node. Any
 * failure in either step logs an error and ends the JVM with exit status 0.
 */
package com.ai.ipu.push.server.license;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.DefaultCipherParam;
import de.schlichtherle.license.DefaultKeyStoreParam;
import de.schlichtherle.license.DefaultLicenseParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseContentException;
import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.license.LicenseParam;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.prefs.Preferences;

/**
 * 证书安装与校验
 *
 */
public class LicenseVertify {


    private String pubAlias;
    private String keyStorePwd;
    private String pubPath;
    private String onlyKey;
    private String licPath;
    /**
     * Leading slash makes getResourceAsStream resolve from the classpath root rather than from
     * this class's package.
     */
    private String confPath = "/ipu/ipu_vertify.conf";
    private static final transient ILogger log = IpuLoggerFactory.createLogger(LicenseVertify.class);

    /**
     * 构造函数
     *
     * @param licPath 证书文件的存储路径
     * @param onlyKey 证书主题
     */
    public LicenseVertify(String licPath, String onlyKey) {
        this.licPath = licPath;
        this.onlyKey = onlyKey;
        // Must run here, because initLicenseParams reads pubAlias, keyStorePwd and pubPath, which
        // are set only by readConf.
        readConf();
    }

    /**
     * 读取配置.
     *
     */
    public void readConf() {
        Properties prop = new Properties();
        InputStream in = getClass().getResourceAsStream(confPath);
        try {
            // A load IOException is only logged, so the getProperty calls below return null and
            // the failure shows up later when the license parameters are used.
            prop.load(in);
        } catch (IOException e) {
            log.error("获取/ipu/ipu_vertify.conf配置信息异常", e);
        }

        pubAlias = prop.getProperty("public.alias");
        keyStorePwd = prop.getProperty("key.store.pwd");
        pubPath = prop.getProperty("public.store.path");

    }

    /**
     * 校验证书
     *
     */
    public void vertify()
    {
        // Installation comes first so that verify has an installed license to check; both managers
        // use the same subject and Preferences node.
        install();
        try {
            LicenseManager licenseManager = new LicenseManager(this.initLicenseParams());
            licenseManager.verify();
            log.debug("验证证书成功!");
        } catch (LicenseContentException ex) {
            log.error("证书已经过期!");
            System.exit(0);
        } catch (Exception e) {
            log.error("验证证书失败!");
            System.exit(0);
        }
    }

    /**
     * 安装证书.
     *
     */
    private void install()
    {
        try {
            LicenseManager licenseManager = new LicenseManager(this.initLicenseParams());
            licenseManager.install(new File(this.licPath));

        } catch (Exception e) {
            // Only for a subject mismatch is the library's message appended to the log line.
            if (e.getMessage().contains("Invalid licensing subject")) {
                log.error("非法的证书~，请联系ipu:" + e.getMessage());
            } else {
                log.error("非法的证书~，请联系ipu");
            }
            System.exit(0);
        }

    }

    /**
     * 初始化证书参数
     *
     * @return LicenseParam
     */
    private LicenseParam initLicenseParams() {
        Class clazz = LicenseVertify.class;
        // One node per user for this class's package, shared by every instance of this class.
        Preferences pre = Preferences.userNodeForPackage(clazz);
        CipherParam cipherParam = new DefaultCipherParam(keyStorePwd);
        // The key store is loaded relative to this class from pubPath; the key password argument
        // is null, so only the store password is supplied.
        KeyStoreParam pubStoreParam = new DefaultKeyStoreParam(clazz, pubPath, pubAlias, keyStorePwd, null);
        // onlyKey is the subject the installed license must carry, and keyStorePwd also serves as
        // the cipher password.
        LicenseParam licenseParam = new DefaultLicenseParam(onlyKey, pre, pubStoreParam, cipherParam);
        return licenseParam;
    }
}
