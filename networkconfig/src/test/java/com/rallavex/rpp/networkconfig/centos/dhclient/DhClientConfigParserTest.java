/*
 * Tests DhClientConfigParser on dhclient.conf text written to temporary files. The first test
 * encodes both the parsed config and a config built directly from option objects, and compares the
 * two texts. Since both go through the same encode, the check does not depend on how the option
 * classes define equality. The second test expects an unknown statement to raise
 * ConfigurationParsingException even after a valid statement.
 */
package com.rallavex.rpp.networkconfig.centos.dhclient;

import static org.junit.Assert.assertEquals;

import com.rallavex.rpp.networkconfig.dhclient.DhClientConfig;
import com.rallavex.rpp.networkconfig.dhclient.DhClientOption;
import com.rallavex.rpp.networkconfig.dhclient.DhcpOption;
import com.rallavex.rpp.networkconfig.dhclient.DhcpOptionName;
import com.rallavex.rpp.networkconfig.dhclient.DomainNameServersOption;
import com.rallavex.rpp.networkconfig.dhclient.DomainSearchOption;
import com.rallavex.rpp.networkconfig.dhclient.HostNameOption;
import com.rallavex.rpp.networkconfig.dhclient.InterfaceBlockOption;
import com.rallavex.rpp.networkconfig.dhclient.RequestOption;
import com.rallavex.rpp.networkconfig.dhclient.SendBlockOption;
import com.rallavex.rpp.networkconfig.dhclient.SendOption;
import com.rallavex.rpp.networkconfig.dhclient.SubnetMaskOption;
import com.rallavex.rpp.networkconfig.dhclient.SupersedeOption;
import com.rallavex.rpp.networkconfig.dhclient.TimeoutOption;
import com.rallavex.rpp.networkconfig.exceptions.ConfigurationParsingException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DhClientConfigParserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DhClientConfig parse(File file, String text) throws Exception {
        // The text is written as UTF-8 and parsed. The string "test" is passed as the parser's
        // first argument.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return new DhClientConfigParser("test", file).parse();
    }

    @Test
    public void statementsAndBlocksAreRead() throws Exception {
        // a statement with no handling case is skipped; the rest of a line after a ';' is read on
        DhClientConfig read = parse(folder.newFile(), "# comment\n"
                + "interface-mtu 1500;\n"
                + "timeout 60; # one minute\n"
                + "supersede domain-name-servers 192.0.2.1, 192.0.2.2; request subnet-mask, routers, domain-search;\n"
                + "interface \"eth0\" {\n"
                + "    send host-name \"box\";\n"
                + "    send {\n"
                + "        subnet-mask 255.255.255.0;\n"
                + "    }\n"
                + "}\n"
                + "domain-search \"a.example\", \"b.example\";\n");

        // The options are listed in file order. Encoded text is compared, so a difference in order
        // would fail the test.
        DhClientConfig expected = new DhClientConfig(new TimeoutOption(60),
            new SupersedeOption(new DomainNameServersOption(Arrays.asList(InetAddress.getByName("192.0.2.1"),
                InetAddress.getByName("192.0.2.2")))),
            new RequestOption(Arrays.asList(DhcpOptionName.SUBNET_MASK, DhcpOptionName.ROUTERS,
                DhcpOptionName.DOMAIN_SEARCH)),
            new InterfaceBlockOption("eth0", Arrays.<DhClientOption<?>>asList(
                new SendOption(new HostNameOption("box")),
                new SendBlockOption(Collections.<DhcpOption<?>>singletonList(
                    new SubnetMaskOption(InetAddress.getByName("255.255.255.0")))))),
            new DomainSearchOption("a.example", "b.example"));
        ByteArrayOutputStream expectedText = new ByteArrayOutputStream();
        expected.encode(expectedText);
        ByteArrayOutputStream readText = new ByteArrayOutputStream();
        read.encode(readText);
        // Comparing text also checks the encoder's formatting of every option, not only what the
        // parser found.
        assertEquals(expectedText.toString(), readText.toString());
    }

    @Test(expected = ConfigurationParsingException.class)
    public void unknownStatementEndsTheParse() throws Exception {
        // A valid statement comes before the bad one, so the parse must fail even after earlier
        // statements were read successfully.
        parse(folder.newFile(), "timeout 60;\nno-such-statement 1;\n");
    }
}
