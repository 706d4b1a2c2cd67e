// Script hook of the EWS mail downloader (import dir "ewsmail"): handleItem(ctx) runs for every folder and mail
// (EWSMailDownloaderContext). Here mails whose subject starts with "[private]" stay in the mailbox untouched.
function handleItem(ctx) {
    if (ctx.isMail() && String(ctx.getItemName()).indexOf("[private]") == 0)
        ctx.setIgnore(true);
}
