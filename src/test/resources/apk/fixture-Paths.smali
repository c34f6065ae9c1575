.class public Lcom/example/sms/Paths;
.super Ljava/lang/Object;

# The message body reaches the upload only when the flag is set: a branch, a move and a call.
.method public static viaBranch(Landroid/telephony/SmsMessage;I)V
    .registers 4
    invoke-virtual {p0}, Landroid/telephony/SmsMessage;->getMessageBody()Ljava/lang/String;
    move-result-object v0
    if-eqz p1, :done
    move-object v1, v0
    invoke-static {v1}, Lcom/example/sms/SmsReceiver;->upload(Ljava/lang/String;)V
    :done
    return-void
.end method

# The register holding the body is overwritten with a constant before the upload.
.method public static overwritten(Landroid/telephony/SmsMessage;)V
    .registers 2
    invoke-virtual {p0}, Landroid/telephony/SmsMessage;->getMessageBody()Ljava/lang/String;
    move-result-object v0
    const-string v0, "ok"
    invoke-static {v0}, Lcom/example/sms/SmsReceiver;->upload(Ljava/lang/String;)V
    return-void
.end method

# Disables this class's component by name.
.method public static hide(Landroid/content/Context;)V
    .registers 5
    new-instance v0, Landroid/content/ComponentName;
    const-class v1, Lcom/example/sms/Paths;
    invoke-direct {v0, p0, v1}, Landroid/content/ComponentName;-><init>(Landroid/content/Context;Ljava/lang/Class;)V
    invoke-virtual {p0}, Landroid/content/Context;->getPackageManager()Landroid/content/pm/PackageManager;
    move-result-object v1
    const/4 v2, 0x2
    const/4 v3, 0x1
    invoke-virtual {v1, v0, v2, v3}, Landroid/content/pm/PackageManager;->setComponentEnabledSetting(Landroid/content/ComponentName;II)V
    return-void
.end method
