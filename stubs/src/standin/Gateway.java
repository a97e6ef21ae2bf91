// Stand-in for the game's server, for running and testing the client on this machine.
// Gateway answers the requests the client posts over HTTP: the version check (5000),
// registration (5020), login (5021), password change (5023), the server list refresh (5026) and
// the account security details (5028). Each request frame
// gets exactly one reply frame; requests it does not serve get the no-op -105, because the
// client's HTTP sender stops on a POST without a valid frame.
package standin;

final class Gateway {
    private final Store store;
    private final int gamePort;

    Gateway(Store store, int gamePort) {
        this.store = store;
        this.gamePort = gamePort;
    }

    byte[] answer(In req) {
        switch (req.opcode) {
            case 5000:
                return versionCheck(req);
            case 5020:
                return register(req);
            case 5021:
                return login(req);
            case 5023:
                return changePassword(req);
            case 5026:
                return withList(new Out().b(1).str(""), 5026);
            case 5028:
                return security(req);
            default:
                System.out.println("gateway: no answer for " + req.opcode + ", sending -105");
                return new Out().frame(105);
        }
    }

    /**
     * 5000 (writeLoginDetails): s16 2, str version, str platformId, str mobileId, str appVersion,
     * s16 channel, s16 promoter. Reply -5000 (handleUpdateCheck): byte mode, str update URL,
     * str newest version. The client's version is compared with the stand-in's current one
     * (system property standin.version) and the oldest one still served (standin.minVersion),
     * both by default the JAD's MIDlet-Version 1.0.0: below the oldest served is mode 3 (forced
     * update), below the current mode 2 (optional), else mode 1 (no update, go on).
     */
    private byte[] versionCheck(In req) {
        req.s16();
        String version = req.str();
        String current = System.getProperty("standin.version", "1.0.0");
        String oldest = System.getProperty("standin.minVersion", "1.0.0");
        int mode = older(version, oldest) ? 3 : older(version, current) ? 2 : 1;
        System.out.println("gateway: client version " + version + ", current " + current + ", mode " + mode);
        return new Out().b(mode).str("http://127.0.0.1/game-client.jad").str(current).frame(5000);
    }

    /** True when dotted version a is below b, comparing the numbers part by part. */
    private static boolean older(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
            if (p != q) {
                return p < q;
            }
        }
        return false;
    }

    /**
     * 5020 (writeDeviceInfo): byte kind (1 one-key, 0 form), str name, s32 gridFlag, str password,
     * ... Reply -5020 (handleServerList): byte ok, str msg, str token, str name, s16 gridFlag,
     * str password, byte menu type (Account.securityType), and on success the server list.
     */
    private byte[] register(In req) {
        int kind = req.b();
        String name = req.str();
        int gridFlag = req.s32();
        String password = req.str();
        Account a;
        if (kind == 1) {
            a = store.registerGuest(gridFlag);
        } else {
            String error = store.register(name, password, gridFlag);
            if (error != null) {
                return new Out().b(0).str(error).str("").str(name).s16(gridFlag).str(password).b(2).frame(5020);
            }
            a = store.account(name);
        }
        System.out.println("gateway: registered " + a.name);
        return withList(new Out().b(1).str("Account " + a.name + " created.").str(store.issueToken(a))
                .str(a.name).s16(a.gridFlag).str(a.password).b(a.securityType()), 5020);
    }

    /**
     * 5021 (writeBootInfo): str name, s32 gridFlag, str password, ... Reply -5021
     * (handleLoginResult2): byte ok, str msg, str token, byte menu type (Account.securityType),
     * and on success the server list.
     */
    private byte[] login(In req) {
        String name = req.str();
        req.s32();
        String password = req.str();
        Account a = store.account(name);
        String error = a == null ? "No account named " + name + "."
                : !a.password.equals(password) ? "Wrong password." : null;
        if (error != null) {
            return new Out().b(0).str(error).str("").b(2).frame(5021);
        }
        System.out.println("gateway: login " + name);
        return withList(new Out().b(1).str("").str(store.issueToken(a)).b(a.securityType()), 5021);
    }

    /**
     * 5023 (writeRegistration): str name, s32 gridFlag, str new password, s16 2, str old password.
     * Reply -6023 (handleNotice3): byte 1 stored / 0 refused, str msg, str msg again.
     */
    private byte[] changePassword(In req) {
        String name = req.str();
        req.s32();
        String newPassword = req.str();
        req.s16();
        String error = store.changePassword(name, req.str(), newPassword);
        String msg = error != null ? error : "The password of " + name + " is changed.";
        return new Out().b(error == null ? 1 : 0).str(msg).str(msg).frame(6023);
    }

    /**
     * 5028 (writeSessionState): s32 gridFlag, str name, str password, str phone number
     * (GameUiHelper.playerName), str nameText, s16 classCode, str phoneText, str idText,
     * str gradeCode, str kind ("1" binds the phone, "2" gives the real name), str guildText (the
     * real name). Reply -5028 (handleRoleResult): byte 1 stored / 0 refused, str msg, byte the
     * menu type that follows (Account.securityType).
     */
    private byte[] security(In req) {
        req.s32();
        Account a = store.account(req.str());
        String password = req.str();
        String number = req.str();
        req.str();
        req.s16();
        req.str();
        String idNumber = req.str();
        req.str();
        String kind = req.str();
        String realName = req.str();
        String error = a == null || !a.password.equals(password) ? "Wrong name or password."
                : kind.equals("1") ? store.bindPhone(a, number) : store.giveRealName(a, realName, idNumber);
        String msg = error != null ? error : kind.equals("1") ? "Phone " + number + " bound." : "Real name stored.";
        return new Out().b(error == null ? 1 : 0).str(msg).b(a == null ? 0 : a.securityType()).frame(5028);
    }

    /**
     * The server list (readServerRoles): u16 groups, per group str name, u16 servers, per server
     * str key (at most 3 bytes: the client keeps it in a 5-byte RMS slot), str display name,
     * str unused, byte status (1 = open), str host, s32 port, blob session bytes (empty).
     */
    private byte[] withList(Out out, int id) {
        out.s16(1).str("Local").s16(1);
        out.str("s1").str("Local server").str("").b(1).str("127.0.0.1").s32(gamePort).blob(new byte[0]);
        return out.frame(id);
    }
}
